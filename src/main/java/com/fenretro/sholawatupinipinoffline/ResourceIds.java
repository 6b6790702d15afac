package com.fenretro.sholawatupinipinoffline;

/**
 * The styleable arrays that AspectRatioImageView reads, taken from the generated R.
 */
final class ResourceIds
{
	static final class Styleable
	{
		/**
		 * Refers to the generated array itself, not a copy of it.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
