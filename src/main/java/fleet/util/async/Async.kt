package fleet.util.async

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Proof that a resource handed its value to the consumer. */
object Consumed

interface Resource<out T> {
  suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R
}

/** The producer hands the value to the consumer and cleans up after the consumer returns. */
fun <T> resource(producer: suspend CoroutineScope.(suspend (T) -> Consumed) -> Consumed): Resource<T> =
  object : Resource<T> {
    override suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R = coroutineScope {
      var result: Result<R>? = null
      producer { value ->
        result = Result.success(coroutineScope { body(value) })
        Consumed
      }
      checkNotNull(result) { "resource did not hand its value over" }.getOrThrow()
    }
  }

fun <T> resourceOf(value: T): Resource<T> = resource { cc -> cc(value) }

/** The value is produced in a child job while the body runs; the job ends after the body. */
fun <T> Resource<T>.async(): Resource<Deferred<T>> = resource { cc ->
  val deferred = CompletableDeferred<T>()
  val release = CompletableDeferred<Unit>()
  val job = launch {
    this@async.use { value ->
      deferred.complete(value)
      release.await()
    }
  }
  job.invokeOnCompletion { deferred.completeExceptionally(it ?: IllegalStateException("resource has ended")) }
  try {
    cc(deferred)
  }
  finally {
    release.complete(Unit)
  }
}

fun <T> Resource<T>.onContext(context: CoroutineContext): Resource<T> = resource { cc ->
  withContext(context) { this@onContext.use { cc(it) } }
}

fun <T> Resource<T>.track(name: String): Resource<T> = this

fun <T> Deferred<T>.track(name: String): Deferred<T> = this

/** Runs the body, then cancels and joins the job. */
suspend fun <J : Job, R> J.use(body: suspend CoroutineScope.(J) -> R): R =
  try {
    coroutineScope { body(this@use) }
  }
  finally {
    withContext(NonCancellable) { cancelAndJoin() }
  }

/** A supervisor child scope, cancelled after the body. */
suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope {
  val supervisor = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job))
  try {
    body(supervisor)
  }
  finally {
    supervisor.cancel()
  }
}

fun logExceptions(handler: (Throwable) -> Unit): CoroutineContext = CoroutineExceptionHandler { _, throwable -> handler(throwable) }
