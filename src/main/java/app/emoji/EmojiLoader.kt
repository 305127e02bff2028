package app.emoji

import android.content.Context

/** emoji2's background loader: the context whose font provider supplies the emoji metadata. */
class EmojiLoader(@JvmField val context: Context)
