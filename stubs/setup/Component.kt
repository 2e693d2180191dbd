// Stand-in for a dependency-injection component (outside code, not served); only constructed.
package setup

class Component
