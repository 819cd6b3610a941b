package com.galrolia.container;

/**
 * A vocabulary entry (passvoca.php).
 */
public class VocaInfo {
}
