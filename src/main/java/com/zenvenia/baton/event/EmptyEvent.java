/*
 * Holds no fields, so only its class tells a receiver what happened.
 */
package com.zenvenia.baton.event;

public class EmptyEvent {
}
