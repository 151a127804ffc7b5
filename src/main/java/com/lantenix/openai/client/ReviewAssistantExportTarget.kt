package com.lantenix.openai.client

/**
 * The Review AI profile that an assistant's exported configuration is meant for.
 */
class ReviewAssistantExportTarget
