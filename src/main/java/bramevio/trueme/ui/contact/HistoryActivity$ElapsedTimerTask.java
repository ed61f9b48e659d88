package bramevio.trueme.ui.contact;

class HistoryActivity$ElapsedTimerTask implements Runnable {
    final HistoryActivity this$0;
    final int val$targetSeconds;

    HistoryActivity$ElapsedTimerTask(HistoryActivity historyActivity, int i) {
        this.this$0 = historyActivity;
        this.val$targetSeconds = i;
    }

    @Override
    public void run() {
        // Reschedules every second only while isFirstLoad is true. Once false, the label updates
        // one last time and the loop ends.
        if (this.this$0.isFirstLoad) {
            this.this$0.uiHandler.postDelayed(this, 1000);
            // Stops counting at targetSeconds, so the remaining time never goes below zero.
            if (this.this$0.lastState < this.val$targetSeconds) {
                this.this$0.lastState = this.this$0.lastState + 1;
            }
        }
        this.this$0.runOnUiThread(new HistoryActivity$ElapsedTimerTask$TimerTextUpdater(this));
    }
}
