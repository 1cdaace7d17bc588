package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.models.Break;

import java.util.Collection;

/**
 * The driver's breaks, read as a getter by Java and Kotlin callers alike.
 */
public interface BreakListProvider {
    @NonNull
    Collection<Break> getBreaks();
}
