package com.zenvobex.android.taxista.genericdriver.model;

/**
 * A message of the company's group channel (IRC); same fields as a chat message.
 */
public class IrcMessage extends ChatMessage {
}
