package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.contact.actions.GroupActionListener;
import app.contact.actions.HistoryPickerListener;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import app.filechooser.FileChooser;
import app.filelist.VideoPlayerWrapper;
import holder.LogItemViewHolder;
import java.util.List;
import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import app.util.DebugLog;
import app.voice.PlayerCallback;
import app.voice.StatusListener;
import app.voice.VoicePlayer;
import app.voice.VoiceRecorder;

/**
 * This activity is its own click and touch listener, so every view registered with it shares one
 * onClick and one onTouch entry point and must be told apart by view.
 */
public class HistoryActivity extends BasePinCodeActivity implements
        View.OnClickListener, View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {

    /**
     * The prefix comes from a method call, so this is set when the class loads rather than folded
     * in as a compile-time constant. It has no access modifier, so other classes in this package
     * can log under it.
     */
    static final String TAG9 = DebugLog.getTagPrefix() + "HistoryActivity";

    private int selectedPosition;
    private CreditTransferItem creditTransferItem;
    private LogItem logItem;
    private LogItem highlightedLogItem;
    private FileChooser mediaPicker;
    private LostFoundDialogFragment bottomSheet;
    private LostFoundDialogFragment logRequest;
    private LostFoundDialogFragment progressDialog;
    private SimpleExoPlayerView playerView;
    /**
     * Fields with no access modifier, like this one, can be read and written by any class in this
     * package, not only by this activity.
     */
    RelativeLayout replyHintContainer;
    private SimpleExoPlayer player;
    ImageView replyHintCancel;
    private VideoPlayerWrapper playbackHelper;
    ImageView replyHintImage;
    ImageView replyHintFile;
    private Rect bounds;
    TextView replyHintText;
    private Animation anim;
    RelativeLayout replyPanel;
    private VoicePlayer audioPlayer;
    private VoiceRecorder voiceRecorder;
    private Runnable hideRunnable;
    Handler uiHandler;
    private AnimationDrawable loadingAnimation;
    private LinearLayout contentLayout;
    private ImageView micIcon;
    TextView summaryView;
    private LinearLayout backgroundLayout;
    private ImageView playingIcon;
    private ImageView cancelIcon;
    private ImageView deleteIconView;
    private ImageView replyIconView;
    private ImageView actionIconView;
    private ContactShortcut shortcut;
    private GroupItem groupItem;
    private Context context;
    private long startTime;
    private Activity activity;
    ListView listView;
    private ContactHistoryAdapter adapter;
    private EditText inputEditText;
    private ContactShortcut targetShortcut;
    private int selectedCount;
    private LogItemViewHolder clickedItemTag;
    private Handler handler;
    private String filterText;
    private BroadcastReceiver receiver;
    private String highlightText;
    private ProgressDialog downloadNotificationDialog;
    private String animatedFilePath;
    private R2SwapNFTTransferItem swapNftItem;
    private R2BoxPremiumTransferItem premiumTransferItem;
    /**
     * This is final and has no initializer, so every constructor must assign it exactly once.
     */
    private final int pageSize;
    private int itemCount;
    /**
     * The final reference cannot be swapped, but the list's contents can still change. It is a raw
     * List, so elements come back as Object and need a cast.
     */
    private final List logItems;
    private boolean isPlaying;
    private int playingPosition;
    private boolean isDecrypted;
    private boolean isClicked;
    private boolean isMoved;
    private String lastMessage;
    private boolean isLoading;
    private long lastClickTime;
    /**
     * This is a boxed Long, so it can be null, unlike the primitive timestamps here. Unboxing it
     * while null throws NullPointerException.
     */
    private Long lastCreatedDatetime;
    private String pendingMessage;
    private boolean isFirstLoad;
    boolean isReplyPanelOpen;
    String allMembersString;
    private int mode;
    int width;
    int height;
    private boolean isR9Support;
    private String pendingText;
    private boolean hasMore;
    private int lastOffset;
    private String replyText;
    private boolean autoDeleteEnabled;
    private String selectedFilePath;
    private StatusListener recordCallback;
    private PlayerCallback playerCallback;
    private PlayerCallback previewPlayerCallback;
    private GroupActionListener groupActionListener;
    private HistoryPickerListener pickerListener;
    private AbsListView.OnScrollListener scrollListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private MessageDialogFragment.DialogListener autoDeleteDialogListener;
    private MessageDialogFragment.DialogListener deleteAllListener;
    private MessageDialogFragment.DialogListener dialogListener;
    private MessageDialogFragment.DialogListener r9SupportDialogListener;
    private MessageDialogFragment.DialogListener chatDialogListener;
    private MessageDialogFragment.DialogListener cancelListener;
    private MessageDialogFragment.DialogListener confirmListener;
    private OnRubyLogCallback rubyLogCallback;
    private LostFoundDialogPresenter.ActionListener logCallback;
    private LostFoundDialogPresenter.ActionListener logCallback2;
    private LostFoundDialogPresenter.ActionListener sheetActionListener;
    private MessageDialogFragment.DialogListener cannotDecryptDialogListener;
    private MessageDialogFragment.DialogListener progressDialogListener;
}
