/*
 * Computes a new replica assignment for one topic over a given broker list, keeping current
 * placements where capacity and rack rules allow. generateAssignment checks replication factors,
 * then getRackAwareAssignment builds one Node per broker, with brokers of the same rack id sharing
 * one Rack. It seeds the nodes from the current assignment, lists the missing replicas, places
 * them in a topic-derived rotation, and orders each partition's replicas. Node and Rack hold
 * mutable partition sets, so these steps must run in that order on one node map.
 */
package kafka.om.decommission

import kafka.common.KafkaException
import kafka.utils.Logging
import scala.collection.mutable
import scala.collection.Map

class TopicAssignmentGenerator extends Logging {

  def generateAssignment(topic:String, currentAssignment: mutable.Map[Int,Seq[Int]],
                         availableBrokers:Seq[Int], rackAssignment:mutable.Map[Integer, String] )
  :mutable.Map[Int,Seq[Int]] = {
    if (  currentAssignment.size == 0 || availableBrokers.size == 0) throw new KafkaException("Current assignment is empty or available brokers is empty.")
    // -1 means no factor seen yet. A mismatching partition only warns and does not replace the
    // reference factor, but its own size is still recorded below.
    var lastReplicationFactor = -1
    val partitionToReplicaFactor = mutable.Map[Int, Int]()
    currentAssignment.foreach { case(partition, assignment) =>
       val currentReplicationFactor = assignment.size
      if (currentReplicationFactor <= 0) {
        throw new KafkaException("Topic %s partition %d does not have a positive replication factor!".format(topic, partition))
      } else if (currentReplicationFactor > availableBrokers.size) {
        throw new KafkaException("Topic %s has a higher replication factor (%d) than available brokers, available brokers: %s"
          .format(topic, currentReplicationFactor, availableBrokers.mkString))
      } else if (lastReplicationFactor != -1 && lastReplicationFactor != currentReplicationFactor){
        warn("Topic %s has partition %d with unexpected replication factor %d".format(topic, partition, currentReplicationFactor))
      } else {
        lastReplicationFactor =  currentReplicationFactor
      }
      partitionToReplicaFactor += (partition -> currentReplicationFactor)
    }
    val context = new Context
    // start to compute the new assignment
    getRackAwareAssignment(topic, currentAssignment, rackAssignment, availableBrokers, partitionToReplicaFactor, context)
  }

  def getRackAwareAssignment(topic:String, currentAssignment:mutable.Map[Int,Seq[Int]], rackAssignment:mutable.Map[Integer, String],
                             availableBrokers:Seq[Int], partitionToReplicaFactor:mutable.Map[Int, Int], context:Context)
  :mutable.Map[Int,Seq[Int]] = {
     // The per-broker cap is the ceiling of total replicas over brokers: six partitions of factor
     // 3 on four brokers gives 18 / 4 = 4.5, so 5.
     val replicaSum = partitionToReplicaFactor.foldLeft(0) { (sum, partitionToFactor) => sum + partitionToFactor._2 }
     val maxReplication =  Math.ceil( (replicaSum + 0.0) /availableBrokers.size ).toInt
     info("Max replication for one broker is %d".format(maxReplication))
     // This also writes a rack id into rackAssignment for each broker that has none.
     val nodeMap = createNodeMap(rackAssignment, availableBrokers, maxReplication)
     // fill new assignment
     fillNodesFromAssignment(currentAssignment, nodeMap)
     val orphanedPartitions = getOrphanedReplicas(nodeMap, partitionToReplicaFactor)
     assignOrphans(topic, nodeMap, orphanedPartitions)
     computePreferenceLists(topic, nodeMap, context)
  }

  def computePreferenceLists(topic: String, nodeMap: Map[Int, Node], context:Context): mutable.Map[Int,Seq[Int]] = {
    val unorderedPreferences = mutable.Map[Int, mutable.Set[Int]]()
    for( (_,node) <- nodeMap) {
      for ( assignPartition <- node.assignedPartitions ) {
         unorderedPreferences.getOrElseUpdate(assignPartition, mutable.Set[Int]()) += node.id
      }
    }
    // The tracker shares context.counter, so position counts build up across partitions and spread
    // leadership.
    val balanceLeadersTracker = PreferenceListOrderTracker(topic, context.counter)
    val preferences = mutable.Map[Int,Seq[Int]]()
    for((partitionId, preferenceList) <- unorderedPreferences) {
        // The mutable.Seq is only a starting value: :+ returns a new Seq on each step.
        var orderedPreferenceList: Seq[Int] = mutable.Seq[Int]()
        // Iterate over the preference list, removing each nodeId once it has been selected.
        val replicationFactor = preferenceList.size
        // Greedy by position. If node 2 has led fewer partitions than node 1, it takes position 0
        // and node 1 takes position 1.
        for (replica <- 0.until(replicationFactor)) {
          // Pick the node that has held this replica position the fewest times
          val nodeToSelect = balanceLeadersTracker.getLeastSeenNodeForReplicaId(replica, preferenceList)
          orderedPreferenceList = orderedPreferenceList :+ nodeToSelect
          // Removing the chosen node keeps it out of later positions. This empties the set held in
          // unorderedPreferences.
          preferenceList.remove(nodeToSelect)
        }
        // Build a preference list with the best node at the front
        preferences += (partitionId -> orderedPreferenceList)
        // Now update the counters
        balanceLeadersTracker.updateCountersFromList(orderedPreferenceList)
    }
    preferences
  }

  /**
   * Each entry is one missing replica, so a partition listed twice needs two nodes. canAccept
   * refuses a node or rack that already holds it, which sends each copy to a distinct node.
   */
  def assignOrphans(topic:String, nodeMap: Map[Int, Node], orphanedPartitions:Seq[Int], ignoreMaxReplica:Boolean=false):Unit = {
    info ("Start to assign orphaned partithons for topic %s: %s".format(topic, orphanedPartitions.mkString(",")))
    val nodeProcessingOrder = getNodeProcessingOrder(topic, nodeMap.keys)
    info("Node processing order: %s".format(nodeProcessingOrder.mkString("->")))
    var stillOrphanedPartitions = List[Int]()
    for (partition <- orphanedPartitions) {
      var assigned = false
      val nodeIt = nodeProcessingOrder.iterator
      while (nodeIt.hasNext && !assigned) {
        val nodeId = nodeIt.next
        val node = nodeMap(nodeId)
        if (node.canAccept(partition, ignoreMaxReplica)) {
          // assign partition to broker
          node.accept(partition, ignoreMaxReplica)
          assigned = true
        }
      }
      if (!assigned) {
        // we did not manage to assign this partition
        stillOrphanedPartitions = partition :: stillOrphanedPartitions
        warn("Topic %s partition %s could not be fully assigned!".format(topic, partition))
      }
    }
    // This recursion goes at most one level deep, because the inner call passes true.
    if (stillOrphanedPartitions.size != 0 && !ignoreMaxReplica) {
      // We handle this by ignoring the maxReplica limits
      info("Topic %s partition %s will assign to brokers using ignore max replication mode.".format(topic, stillOrphanedPartitions.mkString(",")))
      // The second pass lifts only the capacity cap. A node already holding the partition, or in a
      // rack that holds it, is still refused, and what the second pass cannot place stays unassigned.
      assignOrphans(topic, nodeMap, stillOrphanedPartitions, true)
    }
  }
  /**
   * Rotates the iteration order of keys by an offset derived from the topic hash. With keys a, b,
   * c and offset 1 the array is [c, a, b]. Callers here pass non-empty keys, since the modulus
   * needs a non-zero size.
   */
  def getNodeProcessingOrder(topic:String, keys: Iterable[Int]): Array[Int] = {
    val nodeProcessingOrder = new Array[Int](keys.size)
    // The remainder lies strictly between -size and size, so its absolute value is a valid index.
    var index = Math.abs(topic.hashCode % nodeProcessingOrder.size)
    for (node <- keys) {
      nodeProcessingOrder(index) = node
      index += 1
      if (index == nodeProcessingOrder.size) {
        index = 0
      }
    }
    nodeProcessingOrder
  }
  /**
   * Returns one entry per missing replica, with the neediest partitions first. If p0 lacks 2, p1
   * lacks 1 and p2 lacks 0, the ascending sort gives p2, p1, p0, and prepending yields [p0, p0,
   * p1].
   */
  def getOrphanedReplicas(nodeMap: Map[Int, Node], partitionToReplicaFactor:mutable.Map[Int, Int] ): Seq[Int] = {
    // Find the number of replicas assigned to each partition in this assignment
    val partitionCounter = mutable.Map[Int, Int]()
    for( (_, node) <- nodeMap) {
      for(assignedPartition <- node.assignedPartitions) {
        partitionCounter(assignedPartition) =  partitionCounter.getOrElse(assignedPartition, 0) + 1
      }
    }
    // and convert to a count of how many replicas are missing for that partition
    val partitionToRemainingReplica = mutable.Map[Int, Int]()
    for ((partition, replicaFactor) <- partitionToReplicaFactor) {
      partitionToRemainingReplica += (partition -> (replicaFactor - partitionCounter.getOrElse(partition, 0)) )
    }

    // sort the map ascending by number of missing replicas
    val sortedPartitionToRemainingReplica = partitionToRemainingReplica.toList.sortWith((tuple1, tuple2)=> tuple1._2 < tuple2._2)
    // and finally build a list of orphaned replicas with the most needy partitions at the head
    var orphanedReplicas = List[Int]()
    for ((partition, remainingReplicas)  <- sortedPartitionToRemainingReplica) {
      // Only partitions with a positive shortfall are listed.
      if (remainingReplicas > 0 ) {
        orphanedReplicas = List.fill(remainingReplicas)(partition) ::: orphanedReplicas
      }
    }
    orphanedReplicas
  }
  /**
   * Map iteration order decides which existing replica keeps its place once a node reaches its
   * cap.
   */
  def fillNodesFromAssignment(currentAssignment: Map[Int,Seq[Int]], nodeMap:Map[Int, Node]):Unit= {
    for ((partition, assignment) <- currentAssignment) {
      for (nodeId<- assignment) {
        // Broker ids not in nodeMap are skipped.
        nodeMap.get(nodeId).map{ node =>
            if (node.canAccept(partition)) {
               node.accept(partition)
            }
        }
     }
    }
  }
  /**
   * Brokers with the same rack id share one Rack object, so a partition holds at most one replica
   * per rack.
   */
  def createNodeMap(rackAssignment:mutable.Map[Integer, String], availableBrokers:Seq[Int], maxReplication:Int): mutable.Map[Int, Node] = {
    val rackMap = mutable.Map[String, Rack]()
    val nodeMap = mutable.Map[Int, Node]()
    for ( broker <- availableBrokers) {
         if (nodeMap.contains(broker)) {
           throw new KafkaException("Dulplicated broker id:" + broker + " in available broker list.")
         }
         // A broker with no rack is given a rack named after its own id, so it is a rack of one.
         val rackId = rackAssignment.getOrElseUpdate(broker, broker + "")
         val rack = rackMap.getOrElseUpdate(rackId, Rack(rackId))
         val node = Node(broker, maxReplication, rack)
         nodeMap += (broker -> node)
    }
    nodeMap
  }
  object Node {
    def apply(id:Int, capacity:Int, rack:Rack) = {
      new Node(id, capacity, rack, mutable.Set[Int]())
    }
  }
  object Rack {
    def apply( id:String) = {
      new Rack(id, mutable.Set[Int]())
    }
  }
  /**
   * capacity is the per-broker cap from getRackAwareAssignment. It is enforced only when
   * ignoreMaxReplica is false.
   */
  class Node(var id:Int, capacity:Int, rack:Rack, var assignedPartitions: mutable.Set[Int]) {
    def canAccept(partition:Int, ignoreMaxReplica:Boolean=false) : Boolean = {
      // if we already have this partition, or we are at the limit return false.
      !assignedPartitions.contains(partition) &&
        (( !ignoreMaxReplica && assignedPartitions.size < capacity) || ignoreMaxReplica) &&
            rack.canAccept(partition)
    }
    /**
     * Returns the rack's result. Because canAccept has already checked the rack, the rack add
     * succeeds whenever the node add happens.
     */
    def accept(partition:Int, ignoreMaxReplica:Boolean=false): Boolean = {
      if (canAccept(partition, ignoreMaxReplica)) {
         assignedPartitions.add(partition)
         rack.accept(partition)
      }  else {
         false
      }
    }
  }
  /**
   * Records which partitions already have a replica somewhere in this rack.
   */
  class Rack(id:String, assignedPartitions: mutable.Set[Int]) {
     def canAccept(partition: Int):Boolean = {
       !assignedPartitions.contains(partition)
     }
     def accept(partition:Int):Boolean = {
       if (canAccept(partition)) {
         assignedPartitions.add(partition)
       }  else {
         false
       }
     }
  }
  /**
   * Maps node id to replica position to how many partitions put that node at that position.
   */
  class Context {
    var counter: mutable.Map[Int, mutable.Map[Int, Int]] = mutable.Map[Int, mutable.Map[Int, Int]]()
  }
  object PreferenceListOrderTracker {
    def apply(topic:String, nodeAssignmentCounters:mutable.Map[Int, mutable.Map[Int, Int]]) = {
      new PreferenceListOrderTracker(topic, nodeAssignmentCounters)
    }
  }
  class PreferenceListOrderTracker(topic:String, nodeAssignmentCounters:mutable.Map[Int, mutable.Map[Int, Int]]) {
    def updateCountersFromList(preferences: Seq[Int]) ={
      var replica = 0
      for (nodeId <- preferences) {
        increateCountSafe(nodeId, replica)
        replica += 1
      }
    }
    /**
     * The strict < lets the first minimum in topic rotation order win ties. An empty set leaves
     * minNode at -1 and throws.
     */
    def getLeastSeenNodeForReplicaId(replica:Int, nodeSet: mutable.Set[Int]) : Int = {
       var minCount = -1
       var minNode = -1
       for(nodeId <- getNodeProcessingOrder(topic, nodeSet)) {
         val count =  getCountSafe(nodeId, replica)
         if ( minCount == -1 || count < minCount) {
           minCount = count
           minNode = nodeId
         }
       }
      if (minCount < 0 || minNode < 0) {
         throw new KafkaException("Unexpected exception when assign partitions.")
      }
      minNode
    }
    def getCountSafe(nodeId:Int, replicaId:Int) : Int = {
      ensureCount(nodeId, replicaId)
    }
    def increateCountSafe(nodeId:Int, replicaId:Int): Unit = {
       val currentCount = ensureCount(nodeId, replicaId)
       // ensureCount has already created the inner map for nodeId, so this lookup cannot miss.
       nodeAssignmentCounters(nodeId) += (replicaId -> (currentCount+1))
    }
    /**
     * Reads also insert zero entries, so getCountSafe fills in the shared counter map.
     */
    def ensureCount(nodeId:Int, replicaId:Int):Int = {
      val replicaCount = nodeAssignmentCounters.getOrElseUpdate(nodeId, mutable.Map[Int, Int]())
      replicaCount.getOrElseUpdate(replicaId,0)
    }
  }

}
