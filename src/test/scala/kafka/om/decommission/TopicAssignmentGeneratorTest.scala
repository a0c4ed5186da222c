/*
 * JUnit tests that call TopicAssignmentGenerator through generateAssignment, or through
 * getRackAwareAssignment with a shared Context. They check the plan's properties instead of one
 * fixed layout: which brokers are used, the load on each broker, one replica per rack, leaders
 * spread across topics, and KafkaException on bad input.
 */
package kafka.om.decommission

import kafka.common.KafkaException
import org.junit.Assert._
import org.junit.Test
import scala.collection.mutable

class TopicAssignmentGeneratorTest {

  private def assignment(entries: (Int, Seq[Int])*) = mutable.Map[Int, Seq[Int]](entries: _*)

  private def racks(entries: (Int, String)*) =
    // The generator's rack map is keyed by java.lang.Integer, so the Scala Int keys are boxed
    // here.
    mutable.Map[Integer, String](entries.map { case (broker, rack) => (Integer.valueOf(broker), rack) }: _*)

  @Test
  def generateAssignmentMovesReplicasOffRemovedBrokers(): Unit = {
    // Broker 4 leaves; broker 1 holds four replicas, one over the cap of ceil(8 / 3) = 3.
    val current = assignment(0 -> Seq(1, 2), 1 -> Seq(1, 3), 2 -> Seq(1, 4), 3 -> Seq(1, 4))
    val plan = new TopicAssignmentGenerator().generateAssignment("orders", current, Seq(1, 2, 3), racks())

    assertEquals(current.keySet, plan.keySet)
    // This counts the replicas each broker holds in the plan, for example broker 1 starting at 4.
    val load = plan.values.flatten.groupBy(identity).mapValues(_.size)
    for (replicas <- plan.values) {
      assertEquals(2, replicas.distinct.size)
      assertTrue(replicas.forall(Seq(1, 2, 3).contains))
    }
    assertTrue(load.values.forall(_ <= 3))
    for ((partition, replicas) <- current; broker <- replicas if broker != 4) {
      // A surviving replica may move only if its broker is at the cap; broker 1's four replicas
      // must drop to three, so exactly one partition can lose it.
      assertTrue(plan(partition).contains(broker) || load(broker) == 3)
    }
  }

  @Test
  def sharedContextSpreadsLeadersAcrossTopics(): Unit = {
    // On their own these three topics would all lead on the same broker.
    val generator = new TopicAssignmentGenerator()
    // Context is an inner class of this generator instance, and the same object is passed to all
    // three calls.
    val context = new generator.Context
    val leaders = for (topic <- Seq("clicks", "metrics", "audit")) yield {
      val plan = generator.getRackAwareAssignment(topic, assignment(0 -> Seq(1, 2, 3)), racks(), Seq(1, 2, 3),
        mutable.Map(0 -> 3), context)
      plan(0).head
    }
    assertEquals(Set(1, 2, 3), leaders.toSet)
  }

  @Test
  def placesAtMostOneReplicaOfAPartitionPerRack(): Unit = {
    val generator = new TopicAssignmentGenerator()
    val rackMap = racks(1 -> "a", 2 -> "a", 3 -> "b", 4 -> "b")
    val plan = generator.generateAssignment("orders", assignment(0 -> Seq(1, 2), 1 -> Seq(3, 4)), Seq(1, 2, 3, 4), rackMap)
    for (replicas <- plan.values) {
      assertEquals(2, replicas.size)
      // Each partition's two replicas must map to two different racks.
      assertEquals(2, replicas.map(broker => rackMap(broker)).distinct.size)
    }

    // Fewer racks than the replication factor: each partition keeps the one replica its rack allows.
    val oneRack = generator.generateAssignment("orders", assignment(0 -> Seq(1, 2), 1 -> Seq(2, 3)), Seq(1, 2, 3),
      racks(1 -> "a", 2 -> "a", 3 -> "a"))
    // With one rack and a replication factor of 2, each of the two partitions ends with a single
    // replica.
    assertEquals(Seq(1, 1), oneRack.toSeq.sortBy(_._1).map(_._2.size))
  }

  @Test
  def rejectsInvalidInput(): Unit = {
    val generator = new TopicAssignmentGenerator()
    def rejects(current: mutable.Map[Int, Seq[Int]], brokers: Seq[Int]): Unit =
      assertThrows(classOf[KafkaException], () => generator.generateAssignment("orders", current, brokers, racks()))

    // The cases are no partitions, no brokers, an empty replica list, a replication factor of 3
    // above two brokers, and a duplicated broker id.
    rejects(assignment(), Seq(1, 2))
    rejects(assignment(0 -> Seq(1)), Seq())
    rejects(assignment(0 -> Seq()), Seq(1, 2))
    rejects(assignment(0 -> Seq(1, 2, 3)), Seq(1, 2))
    rejects(assignment(0 -> Seq(1)), Seq(1, 1, 2))
  }
}
