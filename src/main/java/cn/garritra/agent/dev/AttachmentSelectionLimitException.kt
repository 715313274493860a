/*
 * An IllegalArgumentException subtype with no message, told apart only by its type.
 */
package cn.garritra.agent.dev

class AttachmentSelectionLimitException : IllegalArgumentException()
