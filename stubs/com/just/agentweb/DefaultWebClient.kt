// Stand-in for the AgentWeb library's DefaultWebClient (not served by the registries reached here):
// only the way of opening other pages that the game passes on.
package com.just.agentweb

object DefaultWebClient {
    /**
     * Only ASK exists here; the library's enum also has other ways.
     */
    enum class OpenOtherPageWays { ASK }
}
