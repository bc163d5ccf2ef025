/*
 * Applies EtatDatesListener's date-range validation unchanged and adds nothing of its own.
 */
package com.dormetor.compta.listener.etat;

public class BalanceAnalytiqueListener extends EtatDatesListener
{

}
