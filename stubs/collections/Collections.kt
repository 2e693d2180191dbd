// Stand-ins for a library's compact collections (outside code, not served); only constructed here.
package collections

class SparseMap(capacity: Int) : HashMap<Int, Any?>(capacity)

class SmallSet : HashSet<Any?>()
