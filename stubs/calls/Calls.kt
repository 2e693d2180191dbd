// Stand-in for a call-stream runtime's status and header types (outside code, not served); nothing reads them here.
package calls

class CallStatus

class Headers
