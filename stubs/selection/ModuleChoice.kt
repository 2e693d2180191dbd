// Stand-in for a dynamic-module loader's choice (outside code, not served): 1 primary, -1 fallback, 0 neither.
package selection

class ModuleChoice {
    var primaryVersion = 0
    var fallbackVersion = 0
    var selection = 0
}
