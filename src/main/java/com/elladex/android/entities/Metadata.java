/*
 * Groups the Section and Setting lists into one container that has no behaviour of its own.
 */
package com.elladex.android.entities;

import java.util.List;

public class Metadata {
	public List<Section> Sections;
	public List<Setting> Settings;
}
