/*
 * Parses the command-line strings into the partition map, broker list and rack map that
 * TopicAssignmentGenerator.generateAssignment takes, then prints the plan it returns. A
 * KafkaException from the generator is turned into its message and exit status 1.
 */
package kafka.om.decommission

import kafka.common.KafkaException
import scala.collection.mutable

/**
 * Example: plans a topic's new assignment from the arguments
 * topic, current assignment ("0=1,2;1=2,3"), available brokers ("1,2,4") and optionally racks ("1=a,2=a,4=b"),
 * and prints it one partition a line.
 */
object DecommissionExample {
  def main(args: Array[String]): Unit = {
    val currentAssignment = mutable.Map[Int, Seq[Int]]()
    // A piece without "=" splits to a one-element array, which this pattern does not match, so it
    // is skipped.
    for (Array(partition, replicas) <- pairs(args(1), ";")) {
      currentAssignment += (partition.toInt -> brokerIds(replicas))
    }
    val rackAssignment = mutable.Map[Integer, String]()
    for (Array(broker, rack) <- pairs(args.lift(3).getOrElse(""), ",")) {
      rackAssignment += (Integer.valueOf(broker) -> rack)
    }
    try {
      val plan = new TopicAssignmentGenerator().generateAssignment(args(0), currentAssignment,
        brokerIds(args.lift(2).getOrElse("")), rackAssignment)
      // Sorting by partition gives stable output whatever order the plan map iterates in.
      for ((partition, replicas) <- plan.toSeq.sortBy(_._1)) {
        println("%d: %s".format(partition, replicas.mkString(",")))
      }
    } catch {
      case e: KafkaException =>
        println(e.getMessage)
        sys.exit(1)
    }
  }

  private def pairs(list: String, separator: String): Seq[Array[String]] =
    // Empty pieces are dropped, so a missing or blank argument gives no entries; the limit of 2
    // keeps any later "=" inside the value.
    list.split(separator).filter(_.nonEmpty).map(_.split("=", 2)).toSeq

  private def brokerIds(list: String): Seq[Int] = list.split(",").filter(_.nonEmpty).map(_.toInt).toSeq
}
