/*
 * Candidate key that also reports an int runnable indicator through isRunnable.
 */
package com.selberix.objects.reflect;

public interface UniqueIndexMetadata extends CandidateKeyInfo {
    public int isRunnable();
}
