/*
 * Checks the resource helpers. A value goes from producer to body with cleanup after the body, and
 * an async resource is released only after its body. A producer failure comes out through async,
 * and Job.use cancels the job after its body.
 */
package fleet.dock

import fleet.util.async.async
import fleet.util.async.resource
import fleet.util.async.use
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ResourceTest {
  @Test
  fun `the value reaches the body and the cleanup runs after it`() = runBlocking {
    val events = mutableListOf<String>()
    // The producer's finally runs after cc returns, so "close" follows "body 42", and use returns
    // the body's result, 43.
    val result = resource { cc -> events += "open"; try { cc(42) } finally { events += "close" } }
      .use { value -> events += "body $value"; value + 1 }
    assertEquals(43, result)
    assertEquals(listOf("open", "body 42", "close"), events)
    val asyncEvents = mutableListOf<String>()
    // async() keeps the producing job waiting until the body ends, so "close" comes after the
    // body.
    resource { cc -> try { cc("value") } finally { asyncEvents += "close" } }.async().use { deferred ->
      asyncEvents += "body ${deferred.await()}"
    }
    assertEquals(listOf("body value", "close"), asyncEvents)
  }

  @Test
  fun `a producer failure reaches the caller`() {
    val failure = assertThrows<IllegalStateException> {
      // The producer throws before handing over a value. The launched job fails and completes the
      // deferred with that error, which await rethrows.
      runBlocking { resource<Int> { error("no value") }.async().use { it.await() } }
    }
    assertEquals("no value", failure.message)
  }

  @Test
  fun `a job is cancelled after the body that uses it`() = runBlocking {
    // This job never ends by itself, so only use can end it.
    val job = launch { awaitCancellation() }
    assertEquals("done", job.use { "done" })
    assertTrue(job.isCancelled)
  }
}
