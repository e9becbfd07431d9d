/*
 * Holds a call channel for error notices, which may be null or replaced.
 */
package plugin

import calls.CallChannel

class ErrorNotifier(var channel: CallChannel?)
