/*
 * Subclass of BaseBelvaZoCore that adds nothing and inherits only the static logger.
 */
package com.belvazo.msdk;

public class BelvaZoCore extends BaseBelvaZoCore {
}
