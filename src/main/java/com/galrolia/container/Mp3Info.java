package com.galrolia.container;

/**
 * An audio file reply (passvoca_url.php, play_sample.php).
 */
public class Mp3Info {
}
