/*
 * Stand-in for the ark ad kit's ad data (com.ark.adkit), which no registry serves.
 * The stand-in ADTool never hands one out: there is no ad.
 */
package com.ark.adkit.basics.data;

public class ADMetaData {
}
