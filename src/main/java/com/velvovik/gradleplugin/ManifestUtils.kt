/*
 * Edits AndroidManifest.xml as plain text with index searches and string splicing, not with an XML
 * parser. addMetaData places a meta-data element before </application>, or opens up a self-closing
 * <application/>, or adds a new application block before </manifest>. updateMetaData rewrites or
 * adds android:value on the tag that holds a given position. addPermission and removePermission
 * insert and cut uses-permission lines. The insertAt and getNodeLineStart helpers let inserted
 * text land at the start of a line's indentation.
 */
package com.velvovik.gradleplugin

object ManifestUtils {

    @Throws(Exception::class)
    fun addMetaData(manifest: String, name: String, value: String): String {
        val endIndex = manifest.indexOf("</application>")
        if (endIndex > -1) {
            // Inserting at the line start puts the new element above the indented closing tag and
            // keeps that tag's indentation.
            val pos = manifest.getNodeLineStart(endIndex)
            return manifest.insertAt(pos, createMetaData(name, value))
        }
        val tagStartIndex = manifest.indexOf("<application")
        if (tagStartIndex > -1) {
            // Takes the first "/>" after <application as its self-closing end, and throws if there
            // is none.
            val tagEndIndex = manifest.indexOf("/>", tagStartIndex)
            if (tagEndIndex == -1) {
                throw Exception("AndroidManifest.xml is invalid. <application> tag have not closed.")
            }
            val pos = manifest.getNodeLineStart(tagEndIndex)
            val data = ">\n" +
                    createMetaData(name, value) +
                    "</application>"
            // Replaces the whitespace before "/>" and the "/>" itself, turning the empty tag into
            // an open tag, the meta-data, and a closing tag.
            return manifest.replaceRange(pos, tagEndIndex + 2, data)
        }

        val manifestEndIndex = manifest.indexOf("</manifest>")
        if (manifestEndIndex < 0) {
            throw Exception("AndroidManifest.xml is invalid. <manifest> tag not found.")
        }
        // Steps back over trailing whitespace so the new block replaces it and sits right after
        // the last real content.
        var pos = manifestEndIndex - 1
        while (manifest[pos].isWhitespace()) pos--
        val data = "\n\n    <application>" +
                createMetaData(name, value) +
                "    </application>\n"
        return manifest.replaceRange(pos + 1, manifestEndIndex, data)
    }

    fun updateMetaData(manifest: String, value: String, metaDataNamePos: Int): String {
        // metaDataNamePos must lie inside the tag, since the first '>' after it is taken as the
        // tag's end.
        val metaDataEndIndex = manifest.indexOf('>', metaDataNamePos)
        // Look for the value attribute only inside the current meta-data tag
        val tagStartIndex = manifest.lastIndexOf('<', metaDataNamePos)
        val valuePos = manifest.indexOf("android:value", tagStartIndex)
        // A match counts only when it comes before the tag's '>'; a -1 or later match belongs to
        // another element.
        return if (valuePos in 0 until metaDataEndIndex) {
            // Skipping 13 chars, the length of "android:value", leads to the opening quote; start
            // is the first char after it.
            val start = manifest.indexOf('"', valuePos + 13) + 1
            val end = manifest.indexOf('"', start)
            manifest.replaceRange(start, end, value)
        } else {
            var pos = metaDataEndIndex
            // For a self-closing tag, steps back before '/' so the new attribute goes ahead of
            // "/>".
            if (manifest[pos - 1] == '/') pos--
            val data = "\n            android:value=\"" + value + "\" "
            manifest.insertAt(pos, data)
        }
    }

    @Throws(Exception::class)
    fun addPermission(manifest: String, permission: String): String {
        // Permissions go above <application when it exists, otherwise above </manifest>.
        var pos = manifest.indexOf("<application")
        if (pos < 0) {
            pos = manifest.indexOf("</manifest>")
            if (pos < 0) {
                throw Exception("AndroidManifest.xml is invalid. <manifest> tag not found.")
            }
        }
        val data = "    <uses-permission android:name=\"" + permission + "\" />\n\n"
        pos = manifest.getNodeLineStart(pos)
        return manifest.insertAt(pos, data)
    }

    fun removePermission(manifest: String, pos: Int): String {
        var tagStart = manifest.lastIndexOf('<', pos)
        // Widens the start over the leading spaces so the indentation is removed too; the line's
        // newline stays.
        while (manifest[tagStart - 1] == ' ') tagStart--
        val tagEnd = manifest.indexOf('>', pos)
        // The inclusive range also removes the closing '>'.
        return manifest.removeRange(tagStart..tagEnd)
    }

    private fun createMetaData(name: String, value: String): String {
        return "\n        <meta-data android:name=\"" + name +
                "\" android:value=\"" + value + "\" />\n"
    }

    fun String.insertAt(pos: Int, text: String): String {
        return StringBuilder().apply {
            append(this@insertAt.substring(0, pos))
            append(text)
            append(this@insertAt.substring(pos))
        }.toString()
    }

    /**
     * Walks back from startNodeIndex and stops at the first non-whitespace char or newline,
     * returning the index after it. For "ab\n  </x>" with index 5 it returns 3, and it returns 0
     * when only whitespace precedes the index.
     */
    fun String.getNodeLineStart(startNodeIndex: Int): Int {
        var cursor = startNodeIndex
        while (cursor > 0) {
            val char = this[--cursor]
            if (!char.isWhitespace() || char == '\n') return cursor + 1
        }
        return 0
    }
}
