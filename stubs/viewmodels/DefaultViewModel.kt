// Stand-in for the view model that a factory makes when nothing else is asked for (outside code, not served).
package viewmodels

import androidx.lifecycle.ViewModel

class DefaultViewModel : ViewModel()
