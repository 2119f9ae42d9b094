package com.dorsalia.lwp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorsalia.lwp.halloween2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Activity to preview unlocked scenes using an OpenGL ES 2.0 renderer that
 * reads files from an asset directory.
 */
public class ActivityPreviewUnlockedScenes extends ActivityCoreConnected {
  /**
   * Links a list position to its scene index and to the list item that holds its check box.
   */
  private class PreviewScene {
    public int mSceneIndex;
    public LinearLayout mListView;

    public PreviewScene(int sceneIndex) {
      mSceneIndex = sceneIndex;
    }
  }

  private GLSurfaceView mRendererView;
  private SceneRenderer mRenderer;
  /**
   * Scene index to open first; it is resolved to a list position once the core connects.
   */
  private int mStartSceneIndex;

  private Toast mToastClickToCheck;
  private Toast mToastCantUncheckLast;

  private ArrayList<PreviewScene> mPreviewScenes = new ArrayList<PreviewScene>();
  private HorizontalScrollView mListScrollView;
  private LinearLayout mListView;
  /**
   * Position in mPreviewScenes, not a scene index.
   */
  private int mPreviewIndex;
  private View mNavigationView;

  private boolean mClickToCheckShown = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Prepare toasts
    mToastClickToCheck = Toast.makeText(this,
      R.string.preview_click_to_check, Toast.LENGTH_LONG);
    // Both toasts are created once and shown again each time they are needed.
    mToastCantUncheckLast = Toast.makeText(this,
      R.string.cant_uncheck_last, Toast.LENGTH_LONG);

    // Track the start scene index here; the core service may not be connected
    // yet, so the preview index is resolved once it is.

    // If there is saved instance state, use it.
    if (savedInstanceState != null) {
      mStartSceneIndex = savedInstanceState.getInt(Constants.Prefs.mSceneIndex);
    }
    // Otherwise take it from the intent extras.
    else {
      // The starting intent must carry extras. Bundle.getInt returns 0 when the key is absent.
      mStartSceneIndex = getIntent().getExtras().getInt(
        Constants.Prefs.mSceneIndex);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Pause rendering
    if (mRendererView != null) {
      mRendererView.onPause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Resume rendering
    if (mRendererView != null) {
      mRendererView.onResume();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    // Stores the scene index because the list position can differ once the list is rebuilt.
    // While unbound the list is empty, and the scene to show again is the start scene.
    bundle.putInt(Constants.Prefs.mSceneIndex,
      mPreviewScenes.isEmpty() ? mStartSceneIndex : getPreviewSceneIndex());
    super.onSaveInstanceState(bundle);
  }

  @Override
  protected void onCoreServiceConnected() {
    // Find all unlocked scenes to be in the list.
    mPreviewIndex = 0;

    for (int i = 0; i < core().getNumScenes(); ++i) {
      if (!core().isSceneLocked(i)) {
        if (i == mStartSceneIndex) {
          // The current size is the position this scene is about to take.
          mPreviewIndex = mPreviewScenes.size();
        }
        mPreviewScenes.add(new PreviewScene(i));
      }
    }

    // mPreviewIndex must be resolved before buildLayout, which starts the renderer on that scene.
    // At least one unlocked scene is needed.
    buildLayout();
    updateNavigationLayout();
    updateListLayout();
  }

  @Override
  protected void onCoreServiceDisconnected() {
    // The scene shown becomes the start scene of a reconnect or a saved state. The list is empty
    // when the disconnect comes a second time.
    if (!mPreviewScenes.isEmpty()) {
      mStartSceneIndex = getPreviewSceneIndex();
    }
    destroyLayout();
    // Clearing the list keeps a reconnect from adding duplicate entries.
    mPreviewScenes.clear();
  }

  private int getPreviewSceneIndex() {
    return mPreviewScenes.get(mPreviewIndex).mSceneIndex;
  }

  private void buildLayout() {
    // Get layout inflater
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Build root layout.
    LinearLayout rendererRootLayout = new LinearLayout(this);
    {
      rendererRootLayout.setOrientation(LinearLayout.VERTICAL);

      // Build renderer layout
      FrameLayout rendererLayout = new FrameLayout(this);
      {
        // Create renderer
        mRendererView = new GLSurfaceView(this);
        // No EGL config chooser is set, so GLSurfaceView uses its default config.
        mRendererView.setEGLContextClientVersion(2);
        mRenderer = new SceneRenderer(this,
          core().getSceneDirectory(getPreviewSceneIndex()));
        mRendererView.setRenderer(mRenderer);
        rendererLayout.addView(mRendererView);

        // Build navigation layout
        mNavigationView = inflater.inflate(R.layout.preview_unlocked_navigation,
          rendererLayout, false);
        mListScrollView = (HorizontalScrollView) mNavigationView.findViewById(R.id.listScrollView);
        mListView = (LinearLayout) mNavigationView.findViewById(R.id.layoutList);

        // Build list
        for (int i = 0; i < mPreviewScenes.size(); ++i) {
          PreviewScene scene = mPreviewScenes.get(i);

          // Build list item
          LinearLayout layout = (LinearLayout) inflater.inflate(
            R.layout.preview_unlocked_item, rendererLayout, false);
          ImageView imageView = (ImageView) layout.findViewById(R.id.imageView1);

          // Set image drawable
          try {
            final String sceneIconPath = core().getSceneDirectory(
              scene.mSceneIndex) + '/' + Constants.mIconFilename;
            final InputStream sceneIconStream = getAssets().open(sceneIconPath);
            final Drawable d = Drawable.createFromStream(sceneIconStream, null);
            sceneIconStream.close();
            imageView.setImageDrawable(d);
          } catch (IOException e) {
          }

          // The item view is kept so that updateListLayout can restyle it and find its check box
          // later.
          scene.mListView = layout;
          mListView.addView(layout);
        }

        // Added after the GL view so that it is drawn on top.
        rendererLayout.addView(mNavigationView);
      }

      rendererRootLayout.addView(rendererLayout);
    }

    setContentView(rendererRootLayout);
  }

  private void destroyLayout() {
    FrameLayout rootLayout = new FrameLayout(this);
    setContentView(rootLayout);
    mRenderer = null;
    mRendererView = null;
  }

  private void updateNavigationLayout() {
    boolean blockLeft = (mPreviewIndex > 0);
    RelativeLayout rl = (RelativeLayout) mNavigationView.findViewById(R.id.layoutNavLeft);
    rl.setVisibility(blockLeft ? View.VISIBLE : View.GONE);
    if (blockLeft) {
      rl.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          switchPrevScene();
        }
      });
    }

    // The right arrow is shown only when a following entry exists.
    boolean blockRight = (mPreviewIndex + 1 < mPreviewScenes.size());
    rl = (RelativeLayout) mNavigationView.findViewById(R.id.layoutNavRight);
    rl.setVisibility(blockRight ? View.VISIBLE : View.GONE);
    if (blockRight) {
      rl.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          switchNextScene();
        }
      });
    }
  }

  private void updateRenderer() {
    mRenderer.resetSceneDirectory(core().getSceneDirectory(
      getPreviewSceneIndex()));
  }

  private void updateListLayout() {
    // Update list item background to reflect current selection, list CheckBox
    // status and attach click listeners.
    for (int i = 0; i < mPreviewScenes.size(); ++i) {
      final int previewIndexToCall = i;
      PreviewScene scene = mPreviewScenes.get(i);
      scene.mListView.setBackgroundResource(mPreviewIndex == i ? R.drawable.preview_listitem_active_back
          : R.drawable.preview_listitem_back);
      scene.mListView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onListItemClicked(previewIndexToCall);
        }
      });
      CheckBox checkBox = (CheckBox) scene.mListView.findViewById(R.id.checkBox1);
      // The check box mirrors the core's state and is refreshed on every update.
      checkBox.setChecked(core().isSceneChecked(scene.mSceneIndex));
    }

    // Determine scroll offset.
    PreviewScene scene = mPreviewScenes.get(mPreviewIndex);
    // Centres the selected item in the scroll view, for example left 300 and width 100 in a
    // 400-wide view scroll to 150.
    int targetOffset = scene.mListView.getLeft()
        + scene.mListView.getWidth() / 2;
    int scrollOffset = targetOffset - mListScrollView.getWidth() / 2;

    // Don't hassle with asserts and exceptions, if scroll offset is invalid,
    // value will be "corrected" and no crash will happen.

    mListScrollView.smoothScrollTo(scrollOffset, 0);
  }

  private void switchPrevScene() {
    // At the first entry the index stays the same, but the views are still refreshed.
    int prevIndex = mPreviewIndex - 1;
    if (prevIndex >= 0) {
      mPreviewIndex = prevIndex;
    }
    updateNavigationLayout();
    updateRenderer();
    updateListLayout();
  }

  private void switchNextScene() {
    int nextIndex = mPreviewIndex + 1;
    if (nextIndex < mPreviewScenes.size()) {
      mPreviewIndex = nextIndex;
    }
    updateNavigationLayout();
    updateRenderer();
    updateListLayout();
  }

  private void onListItemClicked(int index) {
    // Clicking another item switches the preview to it.
    if (mPreviewIndex != index) {
      mPreviewIndex = index;

      updateNavigationLayout();
      updateRenderer();
      updateListLayout();

      // Show the click-to-check hint once.
      if (!mClickToCheckShown) {
        // The flag is not saved, so the hint can appear again after the activity is recreated.
        mToastClickToCheck.show();
        mClickToCheckShown = true;
      }
    }
    // Clicking the current item toggles its checked state.
    else {
      // Toggling applies to the scene under the current preview.
      int sceneIndex = getPreviewSceneIndex();
      if (core().isSceneChecked(sceneIndex)) {
        // Never allow uncheck last.
        if (core().getNumCheckedUnlockedScenes() > 1) {
          core().uncheckScene(sceneIndex);
          updateNavigationLayout();
          // Refreshes the check boxes so they reflect the new state.
          updateListLayout();
        } else {
          mToastCantUncheckLast.show();
        }
      } else {
        // Checking has no lower limit, so it is always allowed.
        core().checkScene(sceneIndex);
        updateNavigationLayout();
        updateListLayout();
      }
    }
  }
}
