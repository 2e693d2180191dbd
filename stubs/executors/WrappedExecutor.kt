// Stand-in for a library's executor wrapper (outside code, not served): runs each task on the wrapped executor.
package executors

import java.util.concurrent.Executor

class WrappedExecutor(private val executor: Executor) : Executor {
    override fun execute(command: Runnable) = executor.execute(command)
}
