package com.dortano.e;

import com.b.a.dl;
import com.b.a.dw;

public final class ProtoDescriptors {
  
  static dl descriptor0;
  static com.b.a.ex accessorTable0;
  static dl descriptor1;
  static com.b.a.ex accessorTable1;
  static dl descriptor2;
  static com.b.a.ex accessorTable2;
  static dl descriptor3;
  static com.b.a.ex accessorTable3;
  static dl descriptor4;
  static com.b.a.ex accessorTable4;
  static dl descriptor5;
  static com.b.a.ex accessorTable5;
  static dl descriptor6;
  static com.b.a.ex accessorTable6;
  static dl descriptor7;
  static com.b.a.ex accessorTable7;
  static dl descriptor8;
  static com.b.a.ex accessorTable8;
  static dl descriptor9;
  static com.b.a.ex accessorTable9;
  static dl descriptor10;
  static com.b.a.ex accessorTable10;
  static dl descriptor11;
  static com.b.a.ex accessorTable11;
  
  public static com.b.a.dw getFileDescriptor() {
    return descriptor;
  }
  static com.b.a.dw descriptor;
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
    dw.a(descriptorData, new dw[0], assigner);
  }
}
