package com.tencent.qqlive.moduleupdate;

/** The HTTP side UpdateAssembly may be given; it makes its own requests and keeps none. */
public class ModuleUpdateClient {
}
