package com.briveno.crm

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Family and dispatcher calls: the contact screen for a given peer, otherwise the Recents, Missed
 * and Keypad tabs.
 */
class FamilyDialActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ru = getSharedPreferences("field-ui", MODE_PRIVATE).getBoolean("ru", true)
        val peer = intent.getStringExtra("peer").orEmpty()
        val missed = intent.action == "com.briveno.OPEN_MISSED"
        val content = FamilyDialScreen(peer, missed, this, ru)
        setContent { content() }
    }

    companion object {
        fun localize(ru: Boolean, ruText: String, enText: String): String = if (ru) ruText else enText


        /** Back to the family chats in FieldActivity, on the peer's chat when one was given. */
        fun returnToChats(activity: FamilyDialActivity) {
            activity.startActivity(
                Intent(activity, FieldActivity::class.java)
                    .setAction("com.briveno.FAMILY_CHAT")
                    .putExtra("peer", activity.intent.getStringExtra("peer"))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            activity.finish()
        }
    }
}
