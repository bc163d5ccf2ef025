/*
 * Mutable pair of debit and credit totals, with rounded balances and their display forms. add
 * changes the receiver, so a shared instance keeps accumulating.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.util.Utilities;

public class DebitCredit
{
	public double debit;
	public double credit;

	public DebitCredit() { }
	
	public DebitCredit(double debit, double credit)
	{
		this.debit = debit;
		this.credit = credit;
	}

	public boolean isEmpty() {
		if (debit == 0 && credit == 0)
			return true; 
		else
			return false;  
	}

	public void add(DebitCredit dc)
	{
		debit += dc.debit;
		credit += dc.credit;
	}

	public double getSolde()
	{
		return Utilities.round(debit - credit);
	}

	public double getSoldeCredit()
	{
		return Utilities.round(credit - debit);
	}
	
	public String toString()
	{
		return "DebitCredit debit=" + debit + " credit=" + credit;
	}
	
	/**
	 * With debit 150 and credit 100 the solde is 50, so this returns 50 formatted and
	 * getSoldeCreditAsString returns an empty string. A solde of exactly zero gives empty strings
	 * on both sides.
	 */
	public String getSoldeDebitAsString() {
		return getSolde() > 0 ? Utilities.format2(getSolde()) : "";
	}
	 
	public String getSoldeCreditAsString() {
		return getSolde() < 0 ? Utilities.format2(getSolde()*-1) : "";
	}
	
	public String getSoldeAsString() {
		if (getSolde() > 0)
			return getSoldeDebitAsString() + " (D)";
		else if(getSolde() < 0) 
			return getSoldeCreditAsString() + " (C)";
		else 
			return "0,00";
	}
}
