package d9

import java.util.Arrays

abstract class f_2 private constructor() {
  companion object {
    /**
     * A single shared empty array is returned for every empty input, so results of empty
     * collections are the same instance.
     */
    private val a: Array<Any?> = arrayOf<Any?>()

    @JvmStatic
    fun a(collection: Collection<*>): Array<Any?> {
      val size = collection.size
      if (size == 0) {
        return a
      }
      // The reported size is only a first guess; the loop follows the iterator, so a collection
      // yielding more or fewer elements than size still copies correctly.
      var it = collection.iterator()
      if (!it.hasNext()) {
        return a
      }
      var result: Array<Any?> = arrayOfNulls<Any?>(size)
      var i = 0
      while (true) {
        result[i] = it.next()
        if (++i >= result.size) {
          if (!it.hasNext()) {
            return result
          }
          // Grow by about half; on overflow fall back to the largest size
          var newCapacity: Int = (i * 3 + 1) ushr 1
          // Example: i = 10 gives (31 ushr 1) = 15. If i * 3 wraps, the result no longer exceeds i
          // and the capacity is capped at 2147483645.
          if (newCapacity <= i) {
            newCapacity = 2147483645
            if (i >= 2147483645) {
              throw OutOfMemoryError()
            }
          }
          result = Arrays.copyOf<Any?>(result, newCapacity)
        }
        else if (!it.hasNext()) {
          // The iterator ended before the array filled, so trim to the i elements actually copied.
          return Arrays.copyOf<Any?>(result, i)
        }
      }
    }

    /**
     * Copy the contents of a Collection to an Array.
     *
     * Note the Array may be larger than the Collection; the element after the
     * last copied one is then set to null.
     * @param collection Any Collection.
     * @param aExt Pre-allocated Array ...
     * if it is large enough, the Collection will be copied there.
     * @return `aExt` if it was large enough ... and a new Array otherwise.
     */
    @JvmStatic
    fun b(collection: Collection<*>, aExt: Array<Any?>): Array<Any?> {
      var result: Array<Any?> = aExt

      val size = collection.size
      if (size == 0) {
        // An empty collection leaves aExt in place and only marks its first slot null as the end.
        if (result.size > 0)
          result[0] = null
      }
      else {
        val it: Iterator<*> = collection.iterator()
        if (!it.hasNext()) {
          if (result.size > 0)
            result[0] = null
        }
        else {
          if (result.size < size)
            // The new array takes the runtime component type of aExt, so the caller's element type
            // is kept.
            result = (java.lang.reflect.Array.newInstance(result.javaClass.componentType, size) as Array<Any?>)
          var i = 0
          while (true) {
            result[i] = it.next()
            if (++i >= result.size) {
              if (!it.hasNext())
                break

              // Grow by about half; on overflow fall back to the largest size
              var newCapacity: Int = (i * 3 + 1) ushr 1
              if (newCapacity <= i) {
                newCapacity = 2147483645
                if (i >= 2147483645) {
                  throw OutOfMemoryError()
                }
              }
              result = Arrays.copyOf<Any?>(result, newCapacity)
            } else if (!it.hasNext()){
              // Inside the caller's own array the copy ends with a null marker; an array this
              // method grew is trimmed to length i instead.
              if (result === aExt)
                result[i] = null
              else
                result = Arrays.copyOf<Any?>(result, i)
              break
            }
          }
        }
      }

      return result
    }
  }
}
