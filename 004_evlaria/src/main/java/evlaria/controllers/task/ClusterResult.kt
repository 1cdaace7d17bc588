/*
 * Pairs a result code with pickup and drop-off cluster areas; the one-argument constructor makes
 * both collections empty.
 */
package evlaria.controllers.task

import evlaria.models.tasks.ClusterArea

import kotlin.collections.emptyList

/**
 * Result of cluster building process
 */
data class ClusterResult(
    val resultCode: Int,
    val pickupClusterAreas: Collection<ClusterArea>,
    val dropOffClusterAreas: Collection<ClusterArea>
) {
    constructor(resultCode: Int) : this(resultCode, emptyList(), emptyList())
}
