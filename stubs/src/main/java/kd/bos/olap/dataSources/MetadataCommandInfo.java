// Stand-in for the Shrek client's kd.bos.olap.dataSources.MetadataCommandInfo (a cube metadata command, which came
// with client version 2.8.3): present so that the product's version check finds the client.
package kd.bos.olap.dataSources;

public class MetadataCommandInfo {
}
