package com.elvelix.scores;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

/**
 * State shared by the screens of the activity: participant names and count, the colour cycle, the
 * request to compute the KO rankings and the computed KO rankings.
 */
public class ScoresViewModel extends ViewModel {
    private final MutableLiveData<String[]> participantNames = new MutableLiveData<>();
    private final MutableLiveData<Integer> nrPart = new MutableLiveData<>();
    private final MutableLiveData<Integer> colorCycleIndex = new MutableLiveData<>(0);
    private final MutableLiveData<Boolean> requestKORankings = new MutableLiveData<>();
    private final MutableLiveData<List<String>> finalKORankings = new MutableLiveData<>();

    public MutableLiveData<String[]> getParticipantNames() {
        return participantNames;
    }

    public MutableLiveData<Integer> getNrPart() {
        return nrPart;
    }

    public MutableLiveData<Integer> getColorCycleIndex() {
        return colorCycleIndex;
    }

    /**
     * Colour index of a 1-based round: round 1 takes the current cycle index, each later round the
     * next one. Callers wrap it over their colour table.
     */
    public int getRoundColorCycleIndex(int round) {
        return colorCycleIndex.getValue() + round - 1;
    }

    public MutableLiveData<Boolean> getRequestKORankings() {
        return requestKORankings;
    }

    /** true asks the KO screen to compute the rankings; it resets the request with false. */
    public void requestKORankingsCalculation(boolean request) {
        requestKORankings.setValue(request);
    }

    public MutableLiveData<List<String>> getFinalKORankings() {
        return finalKORankings;
    }

    public void setFinalKORankings(List<String> rankings) {
        finalKORankings.setValue(rankings);
    }
}
