/*
 * Picks the username and password fields out of an AssistStructure and reads their autofill ids,
 * typed text, the page's web domain and the filled app's package. Construction flattens every
 * window's view tree into one list, picks the password node, then picks the username node, which
 * may depend on where the password sits in that list. The getters only read those two nodes or the
 * list, so the tree is walked once per parser. A field's kind is recognised by its autofill hints,
 * by the HTML type attribute a WebView reports, or by its Android input type.
 */
package com.galbevan.app

import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId

/**
 * Finds the login fields of the screen being filled in the view nodes of all its windows.
 */
class AssistStructureParser(private val structure: AssistStructure) {

    /** Every view node, in traversal order. */
    private val nodes: List<ViewNode> = mutableListOf<ViewNode>().also { list ->
        for (i in 0 until structure.windowNodeCount) {
            // Windows are visited in index order and each tree parent before children, so "first"
            // and "before" below refer to this order.
            collect(structure.getWindowNodeAt(i).rootViewNode, list)
        }
    }

    /**
     * The first node in traversal order that any of the three password tests accepts, or null if
     * none does.
     */
    private val passwordNode: ViewNode? = nodes.firstOrNull { isPassword(it) }

    /**
     * A username hint, HTML email type or email input type wins wherever it sits. The fallback
     * runs only when none matches and a password exists, and with neither this is null. Example:
     * fields first, second, password, after give second, because after lies beyond the password.
     */
    private val usernameNode: ViewNode? = nodes.firstOrNull { isUsername(it) }
        ?: passwordNode?.let { password ->
            // Else the last text field before the password field
            nodes.subList(0, nodes.indexOf(password)).lastOrNull { isTextField(it) }
        }

    /**
     * The first node carrying a web domain supplies it, so a page where only one input reports the
     * domain still yields that domain.
     */
    fun getWebDomain(): String? = nodes.firstNotNullOfOrNull { it.webDomain }

    /**
     * Read from the structure's activity component rather than from any node, and null when the
     * structure names none.
     */
    fun getPackageName(): String? = structure.activityComponent?.packageName

    fun getUsernameId(): AutofillId? = usernameNode?.autofillId

    fun getPasswordId(): AutofillId? = passwordNode?.autofillId

    /**
     * This and extractPassword return null when the field was not found or its text is empty.
     */
    fun extractUsername(): String? = usernameNode?.let { typedText(it) }

    fun extractPassword(): String? = passwordNode?.let { typedText(it) }

    /**
     * Recursive pre-order walk, so the recursion is as deep as the view tree.
     */
    private fun collect(node: ViewNode, list: MutableList<ViewNode>) {
        list.add(node)
        for (i in 0 until node.childCount) {
            collect(node.getChildAt(i), list)
        }
    }

    /**
     * An autofill value holding text wins over the node's displayed text, and a non-text value
     * falls back to node.text.
     */
    private fun typedText(node: ViewNode): String? {
        val value = node.autofillValue
        val text = if (value != null && value.isText) value.textValue else node.text
        // Empty text counts as absent, so a blank field gives null rather than an empty string.
        return text?.toString()?.takeIf { it.isNotEmpty() }
    }

    /**
     * True when any of the node's autofill hints equals any wanted hint, ignoring case; a node
     * without hints gives false.
     */
    private fun hasHint(node: ViewNode, vararg hints: String): Boolean =
        node.autofillHints?.any { hint -> hints.any { it.equals(hint, ignoreCase = true) } } == true

    /**
     * Value of the first HTML attribute named exactly type, lowercased so that PASSWORD and
     * password compare equal; null for nodes without HTML info.
     */
    private fun htmlType(node: ViewNode): String? =
        node.htmlInfo?.attributes?.firstOrNull { it.first == "type" }?.second?.lowercase()

    private fun isPassword(node: ViewNode): Boolean {
        if (hasHint(node, View.AUTOFILL_HINT_PASSWORD)) return true
        if (htmlType(node) == "password") return true
        // Class and variation are separate bit fields of inputType, so each is masked out before
        // comparing. Example: TYPE_CLASS_NUMBER or TYPE_NUMBER_VARIATION_PASSWORD lands in the
        // number branch with a matching variation and counts as a password.
        val type = node.inputType
        val variation = type and InputType.TYPE_MASK_VARIATION
        return when (type and InputType.TYPE_MASK_CLASS) {
            // Visible-password fields count too, so a field that shows its text is still taken as
            // the password.
            InputType.TYPE_CLASS_TEXT -> variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    private fun isUsername(node: ViewNode): Boolean {
        // Email address hints and types are accepted as usernames alongside the username hint.
        if (hasHint(node, View.AUTOFILL_HINT_USERNAME, View.AUTOFILL_HINT_EMAIL_ADDRESS)) return true
        if (htmlType(node) == "email") return true
        val type = node.inputType
        val variation = type and InputType.TYPE_MASK_VARIATION
        // Only the text class carries these email variations; the infix and is evaluated before
        // the equality check.
        return type and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
            (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
    }

    /**
     * Candidates for the username fallback: nodes that take text, have an autofill id and are not
     * password fields themselves.
     */
    private fun isTextField(node: ViewNode): Boolean =
        node.autofillId != null && node.autofillType == View.AUTOFILL_TYPE_TEXT && !isPassword(node)
}
