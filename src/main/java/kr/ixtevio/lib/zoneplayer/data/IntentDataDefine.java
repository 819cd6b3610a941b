package kr.ixtevio.lib.zoneplayer.data;

/**
 * An empty interface with no members or constants.
 */
public interface IntentDataDefine {
}
