/*
 * Declares the public class SkeletonToBranches, which has no members.
 */
package DImage.Labeling;

public class SkeletonToBranches {
}
