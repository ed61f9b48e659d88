package bramevio.trueme.ui.contact;

class HistoryActivity$ElapsedTimerTask$TimerTextUpdater implements Runnable {
    final HistoryActivity$ElapsedTimerTask this$1;

    HistoryActivity$ElapsedTimerTask$TimerTextUpdater(HistoryActivity$ElapsedTimerTask elapsedTimerTask) {
        this.this$1 = elapsedTimerTask;
    }

    @Override
    public void run() {
        // Remaining seconds: 3725 shows 01:02:05, 125 shows 02:05.
        int timeLeft = this.this$1.val$targetSeconds - this.this$1.this$0.lastState;
        int hour = timeLeft / 3600;
        // Hours appear only from 3600 seconds up; % 60 drops whole hours from the minutes.
        if (hour >= 1) {
            this.this$1.this$0.pendingMessage = String.format("%02d:%02d:%02d", new Object[]{Integer.valueOf(hour), Integer.valueOf((timeLeft / 60) % 60), Integer.valueOf(timeLeft % 60)});
        } else {
            this.this$1.this$0.pendingMessage = String.format("%02d:%02d", new Object[]{Integer.valueOf((timeLeft / 60) % 60), Integer.valueOf(timeLeft % 60)});
        }
        this.this$1.this$0.summaryView.setText(this.this$1.this$0.pendingMessage);
    }
}
