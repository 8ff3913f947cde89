/*
 * Looks up an enum constant by name without throwing, returning a default when the lookup fails,
 * or null in the two-argument form.
 */
package com.prirevik.androidnative;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class EnumHelper 
{
	@CheckForNull
	public static <E extends Enum<E>> E tryValueOf(@Nonnull Class<E> theClass, @Nonnull String name)
	{
		return tryValueOf(theClass, name, null);
	}
	
	@Nullable
	public static <E extends Enum<E>> E tryValueOf(@Nonnull Class<E> theClass, @Nonnull String name, @Nullable E defaultValue)
	{
		// Matching is exact and case-sensitive, so "dailycheckin" with default Invalid gives
		// Invalid. A null name also throws inside valueOf and ends up here.
		try
		{
			return Enum.valueOf(theClass, name);
		}
		catch (Exception e)
		{
			// Fall back to the default value
		}
		return defaultValue;
	}
}
