package com.dorsalia.lwp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorsalia.lwp.halloween2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Activity to preview locked scenes using an OpenGL ES 2.0 renderer that reads
 * files from an asset directory.
 */
public class ActivityPreviewLockedScenes extends ActivityCoreConnected {
  private GLSurfaceView mRendererView;
  private SceneRenderer mRenderer;
  /**
   * Scene index to open first, not a list position; onCoreServiceConnected turns it into
   * mPreviewIndex.
   */
  private int mStartSceneIndex;

  /**
   * Links a list position to its scene index and to the inflated list item that shows it.
   */
  private class PreviewScene {
    public int mSceneIndex;
    public LinearLayout mListView;

    public PreviewScene(int sceneIndex) {
      mSceneIndex = sceneIndex;
    }
  }

  private ArrayList<PreviewScene> mPreviewScenes = new ArrayList<PreviewScene>();
  private HorizontalScrollView mListScrollView;
  private LinearLayout mListView;
  /**
   * Position in mPreviewScenes, not a scene index. It is 0 or more and less than the list size
   * whenever the list is not empty.
   */
  private int mPreviewIndex;

  private LinearLayout mNavigationView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);  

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
  public void onSaveInstanceState(Bundle bundle) {
    // Stores the scene index rather than the list position, because the set of locked scenes can
    // change before the activity is restored. onCoreServiceConnected maps it back to a position.
    // While unbound the list is empty, and the scene to show again is the start scene.
    bundle.putInt(Constants.Prefs.mSceneIndex,
      mPreviewScenes.isEmpty() ? mStartSceneIndex : getPreviewSceneIndex());
    super.onSaveInstanceState(bundle);
  }

  @Override
  protected void onCoreServiceConnected() {
    // Find all locked scenes to be in the list.
    mPreviewIndex = 0;

    for (int i = 0; i < core().getNumScenes(); ++i) {
      if (core().isSceneLocked(i)) {
        if (i == mStartSceneIndex) {
          // The current size is the position this scene is about to take. For example, with locked
          // scenes 2, 5 and 7 and start scene 5, mPreviewIndex becomes 1.
          mPreviewIndex = mPreviewScenes.size();
        }
        mPreviewScenes.add(new PreviewScene(i));
      }
    }

    // Order matters: mPreviewIndex must be set before the renderer is created, and buildLayout
    // must create the list item views before the two update calls use them. At least one locked
    // scene is needed here.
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
    // Setting the renderer fields to null makes onPause and onResume skip the GL view.
    destroyLayout();
    // Clearing the list keeps a later reconnect from adding the same scenes a second time.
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
        mRendererView.setEGLContextClientVersion(2);
        // RGB 8 bits each, no alpha, 16-bit depth, no stencil.
        mRendererView.setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        mRenderer = new SceneRenderer(this,
          core().getSceneDirectory(getPreviewSceneIndex()));
        mRendererView.setRenderer(mRenderer);
        rendererLayout.addView(mRendererView);

        // Build navigation layout
        mNavigationView = (LinearLayout) inflater.inflate(
          R.layout.preview_locked_navigation, rendererLayout, false);
        mListScrollView = (HorizontalScrollView) mNavigationView.findViewById(R.id.listScrollView);
        mListView = (LinearLayout) mNavigationView.findViewById(R.id.layoutList);

        // Build list
        for (int i = 0; i < mPreviewScenes.size(); ++i) {
          PreviewScene scene = mPreviewScenes.get(i);

          // Build list item
          LinearLayout layout = (LinearLayout) inflater.inflate(
            R.layout.preview_locked_item, rendererLayout, false);
          ImageView imageView = (ImageView) layout.findViewById(R.id.imageView1);

          // Set image drawable
          try {
            final String sceneIconPath = core().getSceneDirectory(
              scene.mSceneIndex) + '/' + Constants.mIconFilename;
            // On IOException the item is left without an icon.
            final InputStream sceneIconStream = getAssets().open(sceneIconPath);
            final Drawable d = Drawable.createFromStream(sceneIconStream, null);
            sceneIconStream.close();
            imageView.setImageDrawable(d);
          } catch (IOException e) {
          }

          scene.mListView = layout;
          mListView.addView(layout);
        }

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
    // Each arrow is shown only when a neighbour exists in that direction.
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

  private void updateListLayout() {
    // Update list item background to reflect current selection and listen
    // to click events.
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
    }

    // Determine scroll offset.
    PreviewScene scene = mPreviewScenes.get(mPreviewIndex);
    // Centres the selected item. For example, an item with left 300 and width 100 gives a target
    // of 350; in a 400-wide scroll view the scroll offset is 150.
    int targetOffset = scene.mListView.getLeft()
        + scene.mListView.getWidth() / 2;
    int scrollOffset = targetOffset - mListScrollView.getWidth() / 2;

    // Don't hassle with asserts and exceptions, if scroll offset is invalid,
    // value will be "corrected" and no crash will happen.

    mListScrollView.smoothScrollTo(scrollOffset, 0);
  }

  private void updateRenderer() {
    mRenderer.resetSceneDirectory(core().getSceneDirectory(
      getPreviewSceneIndex()));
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
    // Clicking the item that is already selected does nothing here.
    if (mPreviewIndex != index) {
      mPreviewIndex = index;
      updateNavigationLayout();
      updateRenderer();
      updateListLayout();
    }
  }

}
