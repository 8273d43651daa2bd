/*
 * Holds one recipient and its delivery status text as plain strings.
 */
package com.almero.app.mms.ui;

public class DeliveryReportItem {

  String recipient;
  String status;
  
  public DeliveryReportItem(String recipient, String status) {
    this.recipient = recipient;
    this.status = status;
  }
}
