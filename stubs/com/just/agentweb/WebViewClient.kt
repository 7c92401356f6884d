// Stand-in for the AgentWeb library's WebViewClient (not served by the registries reached here):
// the open base class that the game's WebViewClient extends.
package com.just.agentweb

open class WebViewClient : android.webkit.WebViewClient()
