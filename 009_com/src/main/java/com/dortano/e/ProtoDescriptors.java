/*
 * Holds the protobuf file descriptor and twelve pairs of message descriptors and accessor tables,
 * numbered 0 to 11, which message classes such as DeviceCommand use through accessorTable6. The
 * static block runs once when the class loads: it builds the file descriptor from the serialized
 * descriptor strings with no dependency files, and the assigner then sets the static fields.
 * Message classes reach their reflection data only through these fields, so the class must finish
 * loading before that data is read.
 */
package com.dortano.e;

import com.google.protobuf.Descriptors;

public final class ProtoDescriptors {
  
  static Descriptors.Descriptor descriptor0;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable0;
  static Descriptors.Descriptor descriptor1;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable1;
  static Descriptors.Descriptor descriptor2;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable2;
  static Descriptors.Descriptor descriptor3;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable3;
  static Descriptors.Descriptor descriptor4;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable4;
  static Descriptors.Descriptor descriptor5;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable5;
  static Descriptors.Descriptor descriptor6;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable6;
  static Descriptors.Descriptor descriptor7;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable7;
  static Descriptors.Descriptor descriptor8;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable8;
  static Descriptors.Descriptor descriptor9;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable9;
  static Descriptors.Descriptor descriptor10;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable10;
  static Descriptors.Descriptor descriptor11;
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable11;
  
  /**
   * Returns the file descriptor set during static initialization; the first use of this class runs
   * that initialization.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
    return descriptor;
  }
  static com.google.protobuf.Descriptors.FileDescriptor descriptor;
  static {
    String[] descriptorData = {"",
      "",
      "",
      "",
      "",
      "",
      ""};
    // The assigner fills in the descriptor and accessor table fields once the file is built.
    DescriptorAssigner assigner = new DescriptorAssigner();
    // The empty dependency array means this descriptor file relies on no other descriptor files.
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
  }
}
