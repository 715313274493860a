/*
 * An IllegalStateException subtype whose message is always the fixed string shown.
 */
package cn.garritra.agent.dev

class AttachmentSourceUnavailableException : IllegalStateException("attachment_source_unavailable")
