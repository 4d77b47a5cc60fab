/*
 * Pairs one ModelTblpackagepin with a flag that records whether it is selected.
 */
package com.dravavik.ngv.senveera.Model;

public class ModelPinSelecter {
   public ModelTblpackagepin pin;
   public boolean IsSelect;
}
