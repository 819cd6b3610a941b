/*
 * Callbacks through which a parser reports why it could not use its data: a message resource to
 * show, or the server's refusal code and message.
 */
package kr.ixtevio.lib.zoneplayer.data;

public interface IntentDataParserListener {
    /** resId: the message to show */
    void onParseFail(int resId);

    /** the server refused: its code and message */
    void onParseMessage(int code, String message);
}
