// Stand-in for a call-stream runtime's message source (outside code, not served); nothing reads it here.
package messages

interface MessageSource
