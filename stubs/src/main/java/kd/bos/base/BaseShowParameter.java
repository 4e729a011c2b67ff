/* Stands in for the host platform: the show parameter of a basedata form (pk id). */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
