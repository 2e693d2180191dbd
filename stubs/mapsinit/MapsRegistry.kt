// Stand-in for a maps client's initializer state (outside code, not served): the icon factory once the maps
// service is bound, null before.
package mapsinit

object MapsRegistry {
    var iconFactory: Any? = null
}
