// Stand-in for the platform's base-data show parameter: a bill show parameter opened by form id and pk.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
