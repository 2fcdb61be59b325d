/*
 * Memoizes one Callable's result.
 */
package vault

import java.util.concurrent.Callable

/** Runs its task once, on first use from any thread, and returns that value ever after. */
class Vault(task: Callable<*>) {
    /**
     * If call throws, lazy caches nothing and the next get retries it.
     */
    private val value by lazy { task.call() }

    fun get(): Any? = value
}
