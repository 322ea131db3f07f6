/*
 * Option key names that are looked up in config maps, for the I/O executor and the target name.
 */
package usecase

object IoConfig {
    const val OPTION_IO_EXECUTOR = "ioExecutor"
}

object TargetConfig {
    const val OPTION_TARGET_NAME = "targetName"
}
