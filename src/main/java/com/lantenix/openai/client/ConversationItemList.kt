package com.lantenix.openai.client

/**
 * One page of conversation items, in the same list shape as thread messages.
 */
typealias ConversationItemList = ApiList<ConversationItem>
