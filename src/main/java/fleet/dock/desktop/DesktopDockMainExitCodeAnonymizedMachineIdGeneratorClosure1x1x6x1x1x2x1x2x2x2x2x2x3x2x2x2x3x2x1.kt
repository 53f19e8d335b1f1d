package fleet.dock.desktop

internal class DesktopDockMainExitCodeAnonymizedMachineIdGeneratorClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1(
  private val userName: String,
) : (String, String) -> String {
  override fun invoke(machineId: String, salt: String): String = TODO("[REPORTING]")
}
