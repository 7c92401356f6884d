// Stand-in for the AgentWeb library's WebChromeClient (not served by the registries reached here):
// the open base class that the game's WebChromeClient extends.
package com.just.agentweb

open class WebChromeClient : android.webkit.WebChromeClient()
