/*
 * Holds one executor service for background work.
 */
package workers

import java.util.concurrent.ExecutorService

class BackgroundWorkers(val diskWriter: ExecutorService)
