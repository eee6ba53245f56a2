package de.ixlavan.sophia.widget;

/**
 * A player of a content item whose playback can be suspended and restored.
 */
public interface ContentPlayer {

    void restore(ContentPlayerState state);

    ContentPlayerState suspend(ContentPlayerState state);

    /**
     * Where a suspended playback stood. Fresh until a value is stored.
     */
    class ContentPlayerState {
        /**
         * Fresh lets a caller tell a never-stored state from one stored as not paused at position
         * 0, which has the same field values.
         */
        private boolean fresh = true;
        private boolean paused;
        private int position;

        public boolean isFresh() {
            return fresh;
        }

        public boolean isPaused() {
            return paused;
        }

        public int getPosition() {
            return position;
        }

        /**
         * Setters return this so they can chain. Any setter clears fresh, even when it stores a
         * default value.
         */
        public ContentPlayerState setPaused(boolean paused) {
            this.paused = paused;
            fresh = false;
            return this;
        }

        public ContentPlayerState setPosition(int position) {
            this.position = position;
            fresh = false;
            return this;
        }
    }
}
