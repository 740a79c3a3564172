/*
 * A double-ended queue with a size cap that evicts its oldest element when full instead of
 * refusing new ones. It delegates to an ArrayDeque, and add, addAll and offer all go through the
 * cap check.
 */
package app.util

import java.util.ArrayDeque
import java.util.Deque
import java.util.NoSuchElementException

class EvictingQueue<T> private constructor(
    maxSize: Int,
    private val delegate: Deque<T>
) : Deque<T> by delegate {
    constructor(maxSize: Int) : this(maxSize, ArrayDeque<T>(maxSize))

    /**
     * A zero or negative size becomes 1, so the queue always keeps at least the newest element.
     */
    private val maxSize = if (maxSize <= 0) 1 else maxSize

    override fun add(element: T): Boolean {
        // Removes the head before appending, so a full queue of three holding a, b, c becomes b,
        // c, d after adding d.
        if (size == maxSize) {
            remove()
        }
        return delegate.add(element)
    }

    override fun addAll(elements: Collection<T>): Boolean {
        var workingList: Iterable<T> = elements
        // When the batch is at least the cap, the old contents are cleared and only its last
        // maxSize items are kept; five items a to e with a cap of 3 leave c, d, e.
        val hasMoreElementThanTheQueueSize = elements.size >= maxSize

        if (hasMoreElementThanTheQueueSize) {
            delegate.clear()
            workingList = elements.drop(elements.size - maxSize)
        }

        var hasBeenChanged = false
        workingList.forEach {
            hasBeenChanged = hasBeenChanged or add(it)
        }
        return hasBeenChanged
    }

    override fun element(): T {
        if (isEmpty()) {
            throw NoSuchElementException("EvictingQueue is empty.")
        }
        return first()
    }

    /**
     * Never returns false for capacity reasons, because it evicts through add.
     */
    override fun offer(element: T): Boolean = add(element)
}
