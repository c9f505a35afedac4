/*
 * Dialog close callback that puts focus back on the owning DOCTerminalActivity's stock-code field
 * and selects its text, so the next entry replaces it.
 */
package za.co.melsania.standalonestock.views.terminals;

import za.co.melsania.genesissystems.widgets.DialogUtils;

class StockCodeCloseCallback implements DialogUtils.DialogListenerCallback {
    final DOCTerminalActivity owner;
    StockCodeCloseCallback(final DOCTerminalActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClose() {
        owner.edtStockcode.requestFocus();
        owner.edtStockcode.selectAll();
    }

    @Override
    public void onError(Throwable error) {
    }
}
